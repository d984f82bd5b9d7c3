/*
 * Interface modes; PRO mode adds the mass config write button.
 */
package com.garvimex.common

enum class UiMode { SIMPLE, PRO }
