/*
 * Builds a rounded button by inflating a layout whose inner frame carries the shape and whose text
 * view carries the label, then styling both from XML attributes. Every constructor goes through
 * commonInit, which reads the Kit styleable once. The size attribute picks a fixed frame height
 * and a matching rounded drawable, and the background colour is applied last as a tint on that
 * drawable. Later calls to setBackgroundColor, setImage and setText restyle the inflated children
 * directly.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.ViewUtils

/**
 * Button based on a specific button design
 *
 */
class KitButton : FrameLayout {

  /**
   * The size of button to show
   */
  enum class ButtonSize {
    HEIGHT_54, HEIGHT_44
  }

  private var buttonType = ButtonSize.HEIGHT_54
  private lateinit var buttonLayout: View
  private lateinit var buttonText: TextView
  private lateinit var buttonFrame: FrameLayout


  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    commonInit(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
    context, attrs, defStyle
  ) {
    commonInit(context, attrs)
  }

  constructor(context: Context) : super(context) {
    commonInit(context, null)
  }

  private fun commonInit(context: Context, attrs: AttributeSet?) {
    val inflater = LayoutInflater.from(context)
    // Passing this as root attaches the inflated layout to the button itself, so the lookups below
    // search the new content.
    buttonLayout = inflater.inflate(R.layout.kit_button, this)
    buttonFrame = buttonLayout.findViewById(R.id.kit_button_frame)
    buttonText = buttonLayout.findViewById(R.id.kit_button_text)
    // With no attributes, as from the Context-only constructor, none of the styling below runs:
    // the frame keeps its layout size and background, and no tint is applied.
    if (attrs != null) {
      // Attribute indices within the Kit styleable
      val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Kit)
      val defaultColor = Color.BLACK
      buttonText.setTextColor(typedArray.getColor(R.styleable.Kit_kit_textColor, defaultColor))
      buttonText.text = typedArray.getString(R.styleable.Kit_kit_text)
      val buttonTextSize = typedArray.getDimensionPixelSize(
        R.styleable.Kit_kit_textSize,
        context.resources.getDimensionPixelSize(R.dimen.kit_button_default_text_size)
      )
      // The dimension is already in pixels, so the pixel unit keeps it from being scaled a second
      // time.
      buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize.toFloat())
      val fontFamily = typedArray.getString(R.styleable.Kit_kit_fontFamily)
      if (fontFamily != null) {
        buttonText.typeface = Typeface.create(fontFamily, Typeface.NORMAL)
      }
      // The default 0 selects HEIGHT_54 and 1 selects HEIGHT_44; 2 or -1 fail the range check and
      // leave HEIGHT_54.
      val typeIndex = typedArray.getInteger(R.styleable.Kit_kit_buttonSize, 0)
      if (typeIndex >= 0 && typeIndex < ButtonSize.values().size) {
        buttonType = ButtonSize.values()[typeIndex]
      }
      val height: Int
      val drawable: Int
      when (buttonType) {
        ButtonSize.HEIGHT_54 -> {
          height = ViewUtils.dpToPx(54.0)
          drawable = R.drawable.button_rounded_54
        }
        ButtonSize.HEIGHT_44 -> {
          height = ViewUtils.dpToPx(44.0)
          drawable = R.drawable.button_rounded_44
        }
        else -> {
          height = 0
          drawable = -1
        }
      }

      // set height according to type
      val params = buttonFrame.layoutParams
      params.width = ViewGroup.LayoutParams.MATCH_PARENT
      params.height = height
      buttonFrame.layoutParams = params

      // set background drawable according to type
      if (drawable != -1) {
        buttonFrame.background = ContextCompat.getDrawable(context, drawable)
      }
      // This runs after the size drawable is set so the tint lands on it, and it falls back to
      // white.
      setBackgroundColor(typedArray.getColor(R.styleable.Kit_kit_backgroundColor, Color.WHITE))
      // Recycled only after the final read, since the array must not be used afterwards.
      typedArray.recycle()
    }
  }

  /**
   * Sets the background color
   *
   */
  override fun setBackgroundColor(backgroundColor: Int) {
    // Overridden to tint the frame's rounded drawable rather than fill the whole view; mutate
    // gives this button its own drawable state so the tint does not spread to other users of the
    // same resource.
    val drawable = DrawableCompat.wrap(buttonFrame.background).mutate()
    DrawableCompat.setTint(drawable, backgroundColor)
    buttonFrame.background = drawable
  }

  /**
   * Sets the image shown within the button
   *
   * @param image the id of the drawable to place within the button
   */
  fun setImage(image: Int) {
    // The drawable goes on the label's left with the other sides cleared; an id of 0 removes the
    // image.
    buttonText.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0)
  }

  /**
   * Sets the display text of the button
   *
   * @param text the new button text
   */
  fun setText(text: String) {
    buttonText.text = text
  }
}
