/*
 * Two flags that track whether the list is loading and whether it is fully loaded.
 */
package lists

class PopularList {
    @JvmField var loading = false
    @JvmField var complete = false
}
