/*
 * Declares a class that holds no state and defines no members.
 */
package com.tech.neurostore.data.cache

class CacheStore {
}
