/*
 * Lists the sort orders offered for media lists, each paired with the label shown to the user.
 */
package com.fenbenix.mediaplayer.data

enum class MediaSort(val label: String) {
    TITLE("Title"), DATE("Date"), PLAYED("Played time"), STATUS("Status"),
    LENGTH("Length"), SIZE("Size"), RESOLUTION("Resolution"), PATH("Path"),
    FRAME_RATE("Capture frame rate"), TYPE("Type")
}
