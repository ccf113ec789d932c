/*
 * Holds one player tool: a title, a drawable resource id and an action callback.
 */
package com.fenbenix.mediaplayer.ui

import androidx.annotation.DrawableRes

data class PlayerTool(
	val title: String,
	@param:DrawableRes val icon: Int,
	val action: () -> Unit,
)
