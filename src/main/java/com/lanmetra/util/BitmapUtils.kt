/*
 * Bitmap operations for images and media artwork: drawing a bitmap scaled into a rounded
 * rectangle, rasterising drawables, multiplying a tinted overlay onto a copy of a background,
 * capping artwork size, sampled stream decoding, a downscaled box blur, and shrinking to a size
 * from the memory mode manager. The companion methods, Decoder, Effects and Processor are
 * independent entry points with no shared state. None of them draws into the bitmap passed in,
 * though some may hand back the input itself, as noted where it happens.
 */
package com.lanmetra.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.IOException
import java.io.InputStream

/**
 * Bitmap helpers: decoding from a stream, scaling, rounding, overlaying, blurring and media artwork.
 */
class BitmapUtils {
    companion object {
        /**
         * Longest side, in pixels, that toArtwork lets through without scaling.
         */
        private const val ARTWORK_MAX_SIZE = 512

        fun roundCorners(bitmap: Bitmap?, width: Int, height: Int, radius: Double): Bitmap? {
            if (bitmap == null) {
                return null
            }

            // A non-positive width or height keeps that dimension of the source, so
            // roundCorners(b, 0, 0, r) only rounds the corners.
            val targetWidth = if (width > 0) width else bitmap.width
            val targetHeight = if (height > 0) height else bitmap.height
            val result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)

            val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val matrix = Matrix()
            // Scales the shader so the whole source fills the target: a 200x100 bitmap drawn into
            // 100x100 gets factors 0.5 and 1.0, squashing it rather than cropping.
            matrix.setScale(targetWidth.toFloat() / bitmap.width, targetHeight.toFloat() / bitmap.height)
            shader.setLocalMatrix(matrix)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = shader
            // Only pixels inside the rounded rectangle are painted, so the corners of the result
            // stay transparent; radius serves for both x and y.
            Canvas(result).drawRoundRect(RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat()), radius.toFloat(), radius.toFloat(), paint)
            return result
        }

        fun scaleBitmap(bitmap: Bitmap?, width: Int, height: Int, filter: Boolean): Bitmap? {
            if (bitmap == null) {
                return null
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, filter)
        }

        fun drawableToBitmap(drawable: Drawable?, width: Int, height: Int, reuseBitmap: Boolean): Bitmap? {
            if (drawable == null) {
                return null
            }

            // Falls back to the drawable's intrinsic size; drawables without one report -1 and are
            // rejected just below with null.
            val targetWidth = if (width > 0) width else drawable.intrinsicWidth
            val targetHeight = if (height > 0) height else drawable.intrinsicHeight
            if (targetWidth <= 0 || targetHeight <= 0) {
                return null
            }

            // With reuseBitmap set, an exactly matching BitmapDrawable returns its own bitmap, so
            // changing the result also changes what the drawable shows.
            if (reuseBitmap && drawable is BitmapDrawable && drawable.bitmap != null
                    && drawable.bitmap.width == targetWidth && drawable.bitmap.height == targetHeight) {
                return drawable.bitmap
            }

            val result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // Bounds are saved and restored around the draw so rendering at the target size does
            // not move or resize the drawable wherever else it is shown.
            val oldBounds = Rect(drawable.bounds)
            drawable.setBounds(0, 0, targetWidth, targetHeight)
            drawable.draw(canvas)
            drawable.bounds = oldBounds
            return result
        }

        fun overlayBitmap(background: Bitmap?, foreground: Bitmap, dest: Rect, color: Int): Bitmap? {
            if (background == null) {
                return null
            }

            val result = background.copy(Bitmap.Config.ARGB_8888, true)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // The multiply filter gets the colour at full alpha and the colour's own alpha goes to
            // the paint: 0x80FF0000 multiplies the foreground by opaque red and draws it at alpha
            // 128.
            paint.colorFilter = PorterDuffColorFilter(color or -0x1000000, PorterDuff.Mode.MULTIPLY)
            paint.alpha = Color.alpha(color)
            // A null source rectangle draws the whole foreground, scaled into dest.
            Canvas(result).drawBitmap(foreground, null, dest, paint)
            return result
        }

        fun toArtwork(bitmap: Bitmap): Bitmap {
            val largest = Math.max(bitmap.width, bitmap.height)
            if (largest <= ARTWORK_MAX_SIZE) {
                // Small images are still copied, giving a separate immutable ARGB_8888 bitmap.
                return bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }

            // Scaling by the longest side keeps the aspect ratio: 1024x768 gives 0.5 and 512x384;
            // max(1, ...) keeps a very thin image from rounding to zero.
            val scale = ARTWORK_MAX_SIZE.toFloat() / largest
            val width = Math.max(1, Math.round(bitmap.width * scale))
            val height = Math.max(1, Math.round(bitmap.height * scale))
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }

    object Decoder {
        /**
         * When sampling, the provider is asked for a stream twice, so each call must return a new
         * stream from the start; use closes both.
         */
        interface StreamProvider {
            @Throws(IOException::class)
            fun getBitmapStream(): InputStream?
        }

        @JvmStatic
        fun decodeBitmap(provider: StreamProvider, width: Int): Bitmap? {
            try {
                val options = BitmapFactory.Options()

                if (width > 0) {
                    options.inJustDecodeBounds = true
                    provider.getBitmapStream()?.use { BitmapFactory.decodeStream(it, null, options) }

                    var sampleSize = 1
                    // Doubles the sample size while the image would still be at least width wide:
                    // outWidth 4000 and width 500 give 2, 4, then 8, since 4000/16 = 250 falls
                    // short. If the bounds pass produced no width, the loop does not run and the
                    // size stays 1.
                    while (options.outWidth / (sampleSize * 2) >= width) {
                        sampleSize *= 2
                    }
                    options.inSampleSize = sampleSize
                    options.inJustDecodeBounds = false
                }

                // An IOException from either pass yields null, as does a provider that returns no
                // stream.
                return provider.getBitmapStream()?.use { BitmapFactory.decodeStream(it, null, options) }
            } catch (e: IOException) {
                return null
            }
        }
    }

    object Effects {
        /**
         * The blur works on a quarter-size copy with a 13-pixel box (radius 6) applied three
         * times; repeated box passes approximate a Gaussian blur.
         */
        private const val BLUR_DOWNSCALE = 4
        private const val BLUR_RADIUS = 6
        private const val BLUR_PASSES = 3

        @JvmStatic
        fun blur(bitmap: Bitmap): Bitmap {
            val width = Math.max(1, bitmap.width / BLUR_DOWNSCALE)
            val height = Math.max(1, bitmap.height / BLUR_DOWNSCALE)
            // The copy is mutable because setPixels writes into it below; max(1, ...) keeps images
            // under 4 pixels on a side from scaling to zero.
            val small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true)

            val pixels = IntArray(width * height)
            small.getPixels(pixels, 0, width, 0, 0, width, height)

            val buffer = IntArray(pixels.size)
            // boxBlurRows writes transposed, so the first call blurs rows into buffer and the
            // second, with width and height swapped, blurs the original columns and restores the
            // layout in pixels.
            for (pass in 0 until BLUR_PASSES) {
                boxBlurRows(pixels, buffer, width, height, BLUR_RADIUS)
                boxBlurRows(buffer, pixels, height, width, BLUR_RADIUS)
            }

            small.setPixels(pixels, 0, width, 0, 0, width, height)
            return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
        }

        /**
         * Horizontal box blur whose output for (x, y) lands at x * height + y. For a 10x5 image
         * the first call writes 10 rows of 5; the swapped call reads those and writes back 5 rows
         * of 10.
         */
        private fun boxBlurRows(src: IntArray, dst: IntArray, width: Int, height: Int, radius: Int) {
            val size = 2 * radius + 1
            for (y in 0 until height) {
                val row = y * width
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                for (i in -radius..radius) {
                    // Seeds the running sums with the window around x = 0, repeating the edge
                    // pixel for positions outside the row instead of counting them as black.
                    val p = src[row + Math.min(Math.max(i, 0), width - 1)]
                    a += p ushr 24
                    r += (p shr 16) and 0xff
                    g += (p shr 8) and 0xff
                    b += p and 0xff
                }
                for (x in 0 until width) {
                    // Each channel is a truncating division by the window size, 13 here, so every
                    // packed channel stays within 0..255; alpha is read with ushr so 0xFF stays
                    // positive.
                    dst[x * height + y] = ((a / size) shl 24) or ((r / size) shl 16) or ((g / size) shl 8) or (b / size)

                    // Slides the window one pixel right: the leftmost sample leaves and the next
                    // one enters, both clamped like the seed, so each pixel costs constant work
                    // whatever the radius.
                    val out = src[row + Math.max(x - radius, 0)]
                    val next = src[row + Math.min(x + radius + 1, width - 1)]
                    a += (next ushr 24) - (out ushr 24)
                    r += ((next shr 16) and 0xff) - ((out shr 16) and 0xff)
                    g += ((next shr 8) and 0xff) - ((out shr 8) and 0xff)
                    b += (next and 0xff) - (out and 0xff)
                }
            }
        }
    }

    object Processor {
        @JvmStatic
        fun process(bitmap: Bitmap): Bitmap {
            // The memory mode manager supplies the allowed size; a bitmap that already fits in
            // both dimensions is returned as is.
            val safeSize = MemoryModeManager.getInstance().clampToSafeSize(Point(bitmap.width, bitmap.height))
            if (safeSize.x >= bitmap.width && safeSize.y >= bitmap.height) {
                return bitmap
            }

            // The smaller ratio keeps the aspect ratio while meeting both limits: 4000x3000
            // against 2000x2000 gives min(0.5, 0.667) = 0.5 and 2000x1500.
            val scale = Math.min(safeSize.x.toFloat() / bitmap.width, safeSize.y.toFloat() / bitmap.height)
            val width = Math.max(1, Math.round(bitmap.width * scale))
            val height = Math.max(1, Math.round(bitmap.height * scale))
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
}
