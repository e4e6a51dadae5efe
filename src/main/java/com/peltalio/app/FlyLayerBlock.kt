/*
 * As fly runs from 0 to 1, the layer moves 26 px right and up. At 1 it is scaled to 0.65, has
 * alpha 0.4 and is rotated -18 degrees.
 */
package com.peltalio.app

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class FlyLayerBlock(private val fly: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.translationX = fly.value * 26f
        scope.translationY = -fly.value * 26f
        scope.scaleX = 1f - fly.value * 0.35f
        scope.scaleY = 1f - fly.value * 0.35f
        scope.alpha = 1f - fly.value * 0.6f
        scope.rotationZ = -fly.value * 18f
    }
}
