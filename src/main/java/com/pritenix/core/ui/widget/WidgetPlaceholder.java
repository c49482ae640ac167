/*
 * Empty package-private class with no fields or methods.
 */
package com.pritenix.core.ui.widget;

class WidgetPlaceholder {
}
