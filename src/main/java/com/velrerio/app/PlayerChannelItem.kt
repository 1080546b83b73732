/*
 * Shows one channel's name as a list row, colored red when its index matches the shared
 * currentIndex state and white otherwise.
 */
package com.velrerio.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PlayerChannelItem(
	items: List<Channel>,
	index: Int,
	currentIndex: MutableState<Int>
) {
	val ch = items[index]
	// Reading currentIndex.value during composition makes this row recompose whenever the
	// selection changes.
	val selected = currentIndex.value == index
	Text(
		text = ch.name,
		modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
		color = if (selected) Color.Red else Color.White
	)
}
