/*
 * Renders one grid cell for a channel as a dark rounded tile, with its logo above its name, and
 * passes that channel to onChannelClick when tapped.
 */
package com.velrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun LazyGridItemScope.ChannelGridItem(
	items: List<Channel>,
	i: Int,
	onChannelClick: (Channel) -> Unit
) {
	// Throws IndexOutOfBoundsException if i is outside items, so the caller must pass a valid
	// index.
	val ch = items[i]
	Column(
		Modifier
			.padding(8.dp)
			.background(Color.DarkGray, MaterialTheme.shapes.medium)
			.clickable { onChannelClick(ch) }
	) {
		// The logo fills the tile width at a fixed 100dp height and has no content description.
		AsyncImage(
			model = ch.logo,
			contentDescription = null,
			modifier = Modifier.fillMaxWidth().height(100.dp)
		)
		// The name is limited to one line, so together with the fixed-height image each tile keeps
		// the same height.
		Text(
			ch.name,
			modifier = Modifier.padding(8.dp),
			color = Color.White,
			maxLines = 1
		)
	}
}
