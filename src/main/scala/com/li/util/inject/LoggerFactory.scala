/*
 * Gives an instantiable class whose apply returns Play's logger for a name.
 */
package com.li.util.inject

class LoggerFactory {
    /**
     * Each call asks play.api.Logger, so loggers are looked up by name.
     */
    def apply(name: String) = play.api.Logger(name)
}
