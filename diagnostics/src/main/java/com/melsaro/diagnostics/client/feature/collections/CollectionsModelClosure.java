/*
 * Declares an empty package-private class with no members.
 */
package com.melsaro.diagnostics.client.feature.collections;

class CollectionsModelClosure {
}
