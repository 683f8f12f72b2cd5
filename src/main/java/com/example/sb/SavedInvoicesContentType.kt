package com.example.sb

/** Content type for saved invoice list items; every item shares the same (null) type. */
object SavedInvoicesContentType : Function1<SavedOrder, Nothing?> {
    /**
     * A constant null puts all items in one content type, so list compositions are reused across
     * any items.
     */
    override fun invoke(item: SavedOrder): Nothing? {
        return null
    }
}
