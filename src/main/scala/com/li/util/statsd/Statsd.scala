package com.li.util.statsd


import java.net._
import java.nio._
import java.nio.channels._

import com.typesafe.config._
import scala.collection.JavaConversions._

/**
 * Sends statistics to the stats daemon over UDP
 */
object Stats extends Stats {
  private val configStatHost = "statsd.host"
  private val configStatPort = "statsd.port"
  private val configStatServerEnabled = "statsd.server"

  private val config = ConfigFactory.load("application")
  val writer: StatWriter =
    // Read once when the object is first used. A missing "statsd.server" key throws then.
    if (config.getBoolean(configStatServerEnabled)) {
      new StatsDWriter(config.getString(configStatHost), config.getInt(configStatPort))
    } else {
      new LoggingStatsWriter()
    }
}

/**
 * Sends timing and counter statistics
 */
trait Stats {
  def writer: StatWriter

  /** @see #timing(Long,Double,String*) */
  def timing(keys: String*)
            (value: Long = 1L, sampleRate: Double = 1.0): Boolean = timing(value, sampleRate, keys:_*)

  /**
   * Sends timing stats in milliseconds
   *
   * @param keys are the stat keys
   * @param value is the timing in milliseconds
   * @param sampleRate is the optional sampling rate (0.0 to 1.0 inclusive)
   */
  def timing(value: Long, sampleRate: Double, keys: String*): Boolean = {
    // Stops at the first key whose send returns false, so later keys are not sent. Each key is
    // sampled separately.
    for (key <- keys) {
      // For example, key "api" with value 250 gives "api:250|ms".
      val stat = "%s:%d|ms".format(key, value)
      if (!writer.send(sampleRate, stat)) {
        return false
      }
    }
    true
  }

  /** @see #increment(Long,Double,String*) */
  def increment(keys: String*)
               (value: Long = 1L, sampleRate: Double = 1.0): Boolean = increment(value, sampleRate, keys:_*)

  /**
   * Sends an increment (count = 1) for the given stat key
   *
   * @param keys are the stat keys
   * @param sampleRate is the optional sampling rate (0.0 to 1.0 inclusive)
   */
  def increment(value: Long, sampleRate: Double, keys: String*): Boolean = {
    for (key <- keys) {
      val stat = "%s:%s|c".format(key, value)
      if (!writer.send(sampleRate, stat)) {
        return false
      }
    }
    true
  }

  /** @see #decrement(Int,Double,String*) */
  def decrement(keys: String*)(value: Int = 1, sampleRate: Double = 1.0): Boolean = decrement(value, sampleRate, keys:_*)

  /**
   * Sends a decrement (count = -1) for the given stat key
   *
   * @param keys are the stat keys
   * @param sampleRate is the optional sampling rate (0.0 to 1.0 inclusive)
   */
  def decrement(value: Int, sampleRate: Double, keys: String*): Boolean = {
    // Positive values are negated and negative ones pass through unchanged, so decrement(3) and
    // decrement(-3) both send -3.
    val v = if (value < 0) value else -value
    increment(v, sampleRate, keys:_*)
  }

  /**
   * Sends timing stats in milliseconds using the given block
   *
   * Example:
   *
   *    timed("response_timing") {
   *      doTheHardStuff()
   *    }
   *
   * @param keys are the stat keys
   */
  def timed[T](keys: String*)(f: => T): T = {
    val start = System.currentTimeMillis
    val ret = f
    // Runs only if f returns normally; an exception from f skips the stat. The rate is always 1.0.
    timing(System.currentTimeMillis - start, 1.0, keys:_*)
    ret
  }
}

/**
 * Base interface for a stat writer
 */
sealed trait StatWriter {
  private val random = new java.util.Random

  def send(stat: String): Boolean

  /**
   * A rate of exactly 1.0 always sends. Otherwise all stats go with probability sampleRate, each
   * tagged with that rate. A skipped sample returns false, the same result as a failed send.
   */
  def send(sampleRate: Double, stats: String*): Boolean = {
    if (sampleRate == 1.0) {
      for (stat <- stats) {
        if (!send(stat)) {
          return false
        }
      }
      true
    } else if (random.nextDouble <= sampleRate) {
      for (stat <- stats) {
        if (!send(s"$stat|@$sampleRate")) {
          return false
        }
      }
      true
    } else {
      false
    }
  }
}

/**
 * Writes stats to Logger
 */
class LoggingStatsWriter extends StatWriter {

  import play.Logger

  def send(stat: String): Boolean = {
    Logger.info(stat)
    true
  }
}

/**
 * Writes stats to statsd via UDP
 */
class StatsDWriter(host: String, port: Int) extends StatWriter {
  private val address = new InetSocketAddress(host, port)
  private val channel = DatagramChannel.open

  /**
   * Sends message to statsd
   * @param stat to send
   */
  def send(stat: String): Boolean = {
    val data = stat.getBytes("utf-8")
    val buffer = ByteBuffer.wrap(data)
    try {
      val sent = channel.send(buffer, address)
      // A UDP datagram goes out whole or not at all, so any count short of data.length is treated
      // as failure.
      if (sent == data.length) {
        return true
      }
      play.Logger.error("Stat %s didn't sent completely.  Only sent %d out of %d bytes to host %s".
        format(stat, sent, data.length, address.getHostName))
    } catch {
      case e: Throwable => play.Logger.error("Couldn't send stat %s to host %s:%d".format(stat, address.getHostName, address.getPort), e)
    }
    false
  }

}
