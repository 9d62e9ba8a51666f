/*
 * Callback told which Product was chosen, through onProductSelected.
 */
package de.ov.epaper.listeners;

import de.ov.epaper.models.Product;

public interface ProductCallback {
    public void onProductSelected(Product product);
}
