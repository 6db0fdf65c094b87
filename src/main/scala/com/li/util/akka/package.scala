package com.li.util

import play.api.{Configuration, Logger, Play}

package object akka {

    import _root_.akka.util.Timeout

    /**
     * defaultTimeout must be defined where implicit.  i.e., where the ask method is used because that's where
     * it's resolved, so we include this import along with akka.pattern.ask
     * {{{import com.li.util.akka.defaultTimeout}}}
     *
     * Then at your application.conf, specify your default ask timeout
     * {{{ask.timeout.default = 2000}}}
     */
    implicit val defaultTimeout: Timeout = {

        // Evaluated once, when the package object is first used; with no running application the
        // timeout is 2000 ms.
        val duration = Play.maybeApplication.map { implicit app =>

            val config = new Configuration(com.typesafe.config.ConfigFactory.load())

            config.getMilliseconds("ask.timeout.default").getOrElse {
                // With the key absent, production gets 2000 ms and test or dev mode gets 30000 ms.
                if (!Play.isTest && !Play.isDev) {
                    2000L
                } else {
                    30000L
                }
            }
        }.getOrElse(2000L)

        Logger.info("Using default ask timeout of: " + duration)
        new Timeout(duration, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
}
