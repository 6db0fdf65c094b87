/*
 * Checks the scala-guice actor bindings and InjectionActorFactory. A Guice injector binds the
 * test's ActorSystem and two named ActorRefs: Echo, built from its class, and Prefixer, built from
 * Props. The tests look these up by name, send to them with ask and compare the replies. The
 * factory test checks reuse by name and MockActorFactory's substitution of actors.
 */
package com.li.util.inject

import akka.actor.{ Actor, ActorRef, ActorSystem, Props }
import akka.pattern.ask
import com.google.inject.{ AbstractModule, Guice }
import com.vallelin.Fixtures
import net.codingwell.scalaguice.ScalaModule
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class Echo extends Actor {
  def receive = { case message => sender() ! message }
}

class Prefixer(prefix: String) extends Actor {
  def receive = { case message => sender() ! prefix + message }
}

class InjectTest {
  private val system = ActorSystem("inject-test")
  private val injector = Guice.createInjector(new AbstractModule with ScalaModule {
    def configure(): Unit = {
      bind[ActorSystem].toInstance(system)
      bind[ActorRef].toActor[Echo]("echo")
      bind[ActorRef].toActor[Prefixer](Props(new Prefixer(">")), "prefixer")
    }
  })

  @Test def aToActorBindingGivesOneLiveActorByName(): Unit = {
    // Reading the lazy Fixtures.app starts the Play application before the default timeout is
    // checked.
    Fixtures.app
    import com.li.util.akka.defaultTimeout
    assertEquals(5000, defaultTimeout.duration.toMillis)
    val echo = injector.named[ActorRef]("echo")
    assertEquals("/user/echo", echo.path.toStringWithoutAddress)
    // A second lookup by the same name yields the same ActorRef, not a second actor.
    assertEquals(echo, injector.named[ActorRef]("echo"))
    assertEquals("hi", Await.result(echo ? "hi", 5.seconds))
    system.stop(echo)
    // After the stop, the pause lets it take effect; the next lookup still gets a reply, so the
    // binding answers a stopped actor's name with a live one.
    Thread.sleep(200)
    assertEquals("again", Await.result(injector.named[ActorRef]("echo") ? "again", 5.seconds))
    assertEquals(">hi", Await.result(injector.named[ActorRef]("prefixer") ? "hi", 5.seconds))
  }

  @Test def theFactoryCreatesAndReusesActors(): Unit = {
    val factory = injector.getInstance(classOf[InjectionActorFactory])
    val one = factory.getOrCreate[Echo](system, "one")
    assertEquals(one, factory.getOrCreate[Echo](system, "one"))
    // create without a name always makes a new actor, unlike getOrCreate.
    assertNotEquals(one, factory.create[Echo](system))
    assertEquals("/user/two", factory.create[Echo](system, "two").path.toStringWithoutAddress)

    val mock = factory.create[Echo](system)
    // MockActorFactory answers by name from its map and gives the default actor for any name it
    // does not hold.
    val mocks = MockActorFactory(mock, Map("one" -> one))
    assertEquals(one, mocks.getOrCreate[Echo](system, "one"))
    assertEquals(mock, mocks.create[Echo](system, "other"))
    // The result of + is discarded, yet the next create returns one, so + changes mocks in place.
    mocks + ("other" -> one)
    assertEquals(one, mocks.create[Echo](system, "other"))
  }
}
