/*
 * Lets an implementing item supply a category string through one method.
 */
package com.zalleria.alo.ui.adapter;

public interface Categorizable {

    String getCategory();

}
