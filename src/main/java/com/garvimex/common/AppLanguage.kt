/*
 * The interface languages; preferences store and look them up by name.
 */
package com.garvimex.common

enum class AppLanguage { RU, EN }
