/*
 * Registration modes a push provider takes; DEFAULT is the only one.
 */
package com.zenrodor.core

enum class RegisterType {
    DEFAULT
}
