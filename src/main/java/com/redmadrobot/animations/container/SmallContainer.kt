/*
 * Pairs an operation with a string id so stored operations can be matched by id.
 */
package com.redmadrobot.animations.container

class SmallContainer<T>(val id: String, val operation: T)
