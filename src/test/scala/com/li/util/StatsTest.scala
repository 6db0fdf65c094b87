/*
 * Checks the statsd client by binding a UDP socket on a free local port, pointing a StatsDWriter
 * at it and reading back each datagram in the statsd line format. It also checks that the writer
 * chosen by configuration is a StatsDWriter and that a LoggingStatsWriter accepts a timing.
 */
package com.li.util

import java.net.{ DatagramPacket, DatagramSocket, InetAddress }

import com.li.util.statsd.{ LoggingStatsWriter, Stats, StatsDWriter }
import org.junit.Assert._
import org.junit.Test

class StatsTest {

  @Test def sendsTimingsAndCountsToStatsd(): Unit = {
    val socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    // The five-second receive timeout makes a missing packet fail the test instead of blocking it
    // forever.
    socket.setSoTimeout(5000)
    def received() = {
      val packet = new DatagramPacket(new Array[Byte](512), 512)
      socket.receive(packet)
      new String(packet.getData, 0, packet.getLength, "UTF-8")
    }
    try {
      val stats = new Stats { val writer = new StatsDWriter("127.0.0.1", socket.getLocalPort) }
      assertTrue(stats.timing("api")(250))
      assertEquals("api:250|ms", received())
      assertTrue(stats.increment("hits", "views")(2))
      // An increment with two names sends one packet per name, each with the same count.
      assertEquals(List("hits:2|c", "views:2|c"), List(received(), received()))
      assertTrue(stats.decrement("hits")(3))
      assertEquals("hits:-3|c", received())
      // the highest rate below 1.0 always samples, and the stat carries it
      assertTrue(stats.increment("sampled")(1, Math.nextDown(1.0)))
      assertEquals(s"sampled:1|c|@${Math.nextDown(1.0)}", received())
      assertEquals("done", stats.timed("work") { "done" })
      // timed returns the block's own value and sends its elapsed milliseconds, which vary, hence
      // the pattern.
      assertTrue(received().matches("work:\\d+\\|ms"))
    } finally socket.close()
  }

  @Test def theConfiguredWriterSendsAndTheLoggingOneLogs(): Unit = {
    // application.conf turns statsd.server on, pointing at the stand-in
    assertTrue(Stats.writer.isInstanceOf[StatsDWriter])
    assertTrue(Stats.increment("listings.test")())
    assertTrue(new Stats { val writer = new LoggingStatsWriter }.timing("logged")(1))
  }
}
