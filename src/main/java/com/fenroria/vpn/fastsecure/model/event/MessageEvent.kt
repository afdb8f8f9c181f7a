/*
 * Pairs a message string with an arbitrary payload object, marked Serializable.
 */
package com.fenroria.vpn.fastsecure.model.event

import java.io.Serializable

class MessageEvent(val message: String, var objectData: Any) : Serializable
