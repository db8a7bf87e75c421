/*
 * Carries one text message over the event bus; MainActivity takes it as the tapped battery's new
 * name.
 */
package com.velrivik.base.Event

class Event(val msg: String)
