/*
 * Lists Product models as rows with a title, a description and a checkbox, and keeps at most one
 * product selected. The selection lives in selectedWebId, not in the views: a tap on a row or its
 * box clears every visible checkbox, checks the tapped one, records its webId and reports the
 * product to the optional ProductCallback. Binding re-derives each box from selectedWebId, so rows
 * scrolled in later show the right state.
 */
package de.ov.epaper.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.listeners.ProductCallback;
import de.ov.epaper.models.Product;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {

    ProductCallback listener;
    Context context;
    private List<Product> products;
    RecyclerView recyclerView;
    /**
     * Zero until the first tap, so a product whose webId is 0 is bound as checked.
     */
    private int selectedWebId = 0;


    public int getSelectedWebId() {
        return selectedWebId;
    }

    public ProductAdapter(Context context, RecyclerView recyclerView, List<Product> products) {

        this.context = context;
        this.recyclerView = recyclerView;
        this.products = products;
        setHasStableIds(true);
    }

    public ProductViewHolder inflateHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_register_product, parent, false);
        return new ProductViewHolder(view);
    }

    public void bindHolder(ProductViewHolder holder, final int position) {
        Product product = products.get(position);
        holder.product = product;

        holder.titleView.setText(product.getTitle());
        holder.descriptionView.setText(product.getDescription());
        // A recycled row shows its own product's state, not the old row's.
        holder.checkBox.setChecked(product.getWebId() == selectedWebId);

    }

    public void setListener(ProductCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row keeps its id only while the list order does not change.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ProductViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }


    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        public Product product;

        public TextView titleView;
        public TextView descriptionView;
        public CheckBox checkBox;
        public View itemView;

        public ProductViewHolder(View view) {
            super(view);

            itemView = view;

            titleView = (TextView) view.findViewById(R.id.register_product_title);
            view.setOnClickListener(this);

            descriptionView = (TextView) view.findViewById(R.id.register_product_description);
            checkBox = (CheckBox) view.findViewById(R.id.register_product_checkbox);
            // A tap on the box itself selects the product as a tap on the row does.
            checkBox.setOnClickListener(this);

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Routes a checked-state change through the row's click handler by calling
            // performClick on the row view.
            itemView.performClick();
        }


        @Override
        public void onClick(View view) {
            // getChildCount covers only rows attached at this moment; detached rows get their box
            // from selectedWebId when they are bound again.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                ProductViewHolder tempHolder = (ProductViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                tempHolder.checkBox.setChecked(false);
            }
            checkBox.setChecked(true);

            // For example, a tap on the product with webId 7 makes 7 the selection, and every
            // later bind checks only that product's box.
            selectedWebId = product.getWebId();

            if (listener != null) {
                listener.onProductSelected(product);
            }
        }
    }
}
