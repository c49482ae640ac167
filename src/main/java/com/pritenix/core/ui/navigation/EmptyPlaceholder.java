/*
 * Empty package-private class that declares no fields or methods.
 */
package com.pritenix.core.ui.navigation;

class EmptyPlaceholder {

}
