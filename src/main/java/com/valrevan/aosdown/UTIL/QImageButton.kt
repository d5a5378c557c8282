/*
 * Image button that takes its width from its measured height times a ratio, switches between
 * normal and disabled image resources, and can play a frame animation in place of the normal
 * image. Callers set the resource ids in the plain fields before calling setDisabled or
 * setDrawableAnimation. ButtonTouchListener handles touches.
 */
package com.valrevan.aosdown.UTIL

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import app.support.ButtonTouchListener
import androidx.appcompat.widget.AppCompatImageButton

class QImageButton(context: Context?, set: AttributeSet?) : AppCompatImageButton(context!!, set, DEFAULT_ZERO)
{
 var m_img_normal : Int
 var m_img_down : Int
 var m_img_disable : Int
 var m_isDisabled : Boolean
 var m_useReScale : Boolean
 var m_ratio : Float
 var m_text : String?
 var m_useTouch : Boolean
 
 private var drawableAnimating = false
 var m_img_animation : Int = -1
 private var animationDrawable : AnimationDrawable?
 init
 {
  m_img_normal = 0
  m_img_down = 0
  m_img_disable = 0
  m_isDisabled = false
  m_text = null
  m_useTouch = false
  m_useReScale = true
  m_ratio = 1.0f
  
  animationDrawable = null
  
  setScaleType(ImageView.ScaleType.CENTER_INSIDE)
  setBackgroundColor(Color.TRANSPARENT)
  setOnTouchListener(ButtonTouchListener(this, 0))
 }
 
 override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
 {
  if (m_useReScale)
  {
   // With rescaling on, the width spec is ignored: a height of 120 px and a ratio of 1.5 give a
   // view of 180 x 120.
   val size = View.MeasureSpec.getSize(heightMeasureSpec)
   setMeasuredDimension((size.toFloat() * m_ratio).toInt(), size)
  } else
  {
   setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
  }
 }
 
 fun setDisabled(disabled: Boolean)
 {
  m_isDisabled = disabled
  if (m_isDisabled)
  {
   setImageResource(m_img_disable)
   setEnabled(false)
  } else
  {
   setImageResource(m_img_normal)
   setEnabled(true)
  }
 }
 
 fun setDrawableAnimation(animating: Boolean)
 {
  if (animating == drawableAnimating)
  {
   return
  }
  // -1 means no animation resource is set, so the request is dropped and drawableAnimating does
  // not change.
  if (m_img_animation == -1)
  {
   return
  }
  drawableAnimating = animating
  
  if (drawableAnimating)
  {
   setImageResource(m_img_animation)
   if (animationDrawable == null)
   {
    // The cast needs m_img_animation to name an animation-list drawable, and the stored instance
    // lets the stop branch reach it.
    animationDrawable = drawable as AnimationDrawable
   }
   animationDrawable!!.start()
  }
  else
  {
   // Reached only after a started animation, because equal states return early, so
   // animationDrawable is set here.
   animationDrawable!!.stop()
   animationDrawable = null
   setImageResource(m_img_normal)
  }
 }
 
 companion object
 {
  const val DEFAULT_ZERO: Int = 0
 }
}
