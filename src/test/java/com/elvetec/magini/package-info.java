/** Real bitmaps: the photos are decoded and uploaded as real JPEGs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.elvetec.magini;

import org.robolectric.annotation.GraphicsMode;
