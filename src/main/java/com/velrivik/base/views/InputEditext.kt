/*
 * An EditText that drops rejected input and reports the reason type to errorInputListener; the
 * rules apply only after setSpecialCharacters.
 */
package com.velrivik.base.views

import android.content.Context
import android.text.InputFilter
import android.widget.EditText

/** Refuses characters other than ASCII letters, digits and the special ones (type 1) and names over 18 (type 2). */
class InputEditext(context: Context) : EditText(context) {
    var errorInputListener: ErrorInputListener? = null

    fun setSpecialCharacters(special: String) {
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val typed = source.subSequence(start, end)
            when {
                // The character rule runs first, so one bad character reports type 1 even if the
                // text is also too long.
                typed.any { it.code > 127 || !it.isLetterOrDigit() && it !in special } -> refuse(1)
                // Length after the edit is the old length minus the replaced span plus the new
                // text: 18 characters plus one typed gives 19.
                dest.length - (dend - dstart) + typed.length > 18 -> refuse(2)
                else -> null
            }
        })
    }

    private fun refuse(type: Int): String {
        errorInputListener?.onErrorInput(type)
        // An empty result drops the whole typed or pasted span, not only the bad characters.
        return ""
    }

    interface ErrorInputListener {
        fun onErrorInput(type: Int)
    }
}
