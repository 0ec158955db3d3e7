/*
 * An empty package-private interface; MenuAdapter's view holder is a separate nested class that
 * happens to share the name.
 */
package com.jallevo.sarawakclub;

interface MyViewHolder {
}
