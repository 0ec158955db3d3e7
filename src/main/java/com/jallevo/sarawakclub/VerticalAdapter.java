/*
 * An empty package-private interface; implementing it adds no methods or behaviour.
 */
package com.jallevo.sarawakclub;

interface VerticalAdapter {
}
