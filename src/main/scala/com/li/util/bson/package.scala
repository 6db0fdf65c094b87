/*
 * Extending Implicits makes its members visible throughout the bson package without explicit
 * imports.
 */
package com.li.util

package object bson extends Implicits
