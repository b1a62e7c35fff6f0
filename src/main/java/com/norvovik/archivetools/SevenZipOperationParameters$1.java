/*
 * Declares an empty package-private class that holds no fields, methods or state.
 */
package com.norvovik.archivetools;

class SevenZipOperationParameters$1 {
}
