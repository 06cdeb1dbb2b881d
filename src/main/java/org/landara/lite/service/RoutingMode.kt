/*
 * Declares the two routing modes, ALL and SELECTED_ONLY, with no behavior.
 */
package org.landara.lite.service

enum class RoutingMode {
    ALL,
    SELECTED_ONLY
}
