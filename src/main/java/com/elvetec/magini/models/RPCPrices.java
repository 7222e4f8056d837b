/*
 * Computes a total price in which the unit price covers pagesPerProduct pages; for example, 30
 * pages with 24 included costs unitPrice plus 6 times pagePrice.
 */
package com.elvetec.magini.models;

public class RPCPrices {
	public int pagesPerProduct;
	public double unitPrice;
	public double pagePrice;
	public double calculatedPrice;
	
	public void calculate(int pages) {
		int extraPages = pages-pagesPerProduct;
		if(extraPages > 0) {
			calculatedPrice = unitPrice+(extraPages*pagePrice);
		} else {
			calculatedPrice = unitPrice;
		}
	}
}
