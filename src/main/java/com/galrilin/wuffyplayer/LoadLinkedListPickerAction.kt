/*
 * Picker-item callback that descends into a group, falling back to the category's title when the
 * group has none.
 */
package com.galrilin.wuffyplayer

/** "Load" on a Linked List picker node: pushes the group title to the back stack and
 *  shows the group's tiles. */
class LoadLinkedListPickerAction(private val owner: MultiViewActivity, private val cat: Category) : (MultiViewActivity.PickerItem) -> Unit {
    override fun invoke(item: MultiViewActivity.PickerItem) {
        // Leaf items are ignored, and the !! below relies on this check.
        if (item.groupTiles == null) return
        owner.pickerStack.add(item.groupTitle ?: cat.title)
        owner.showPickerTiles(item.groupTitle ?: cat.title, item.groupTiles!!)
    }
}
