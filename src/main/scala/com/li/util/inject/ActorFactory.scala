package com.li.util.inject

import akka.actor._
import scala.concurrent.Await
import com.google.inject.{Inject, Injector}

/**
 * ActorFactory provides Guice-aware and testable ActorRef creation
 *
 * Example:
 * {{{
 * class MyActor extends Actor {
 *   @Inject val myActorFactory:ActorFactory = null
 *   def someMethod = {
 *     myActorFactory.create[SchedulerActor](context, "schedulerActor")
 *     ...
 *   }
 * }
 * }}}
 *
 * For testing in the Play Framework, use MockActorFactory in your test's GuiceApplicationBuilder:
 *
 * The default value of `null` below is so nice to avoid having to define mocks multiple times.
 * It lets you define one mock that will be used for all instances of actor class.
 *
 * {{{
 * val builder = new GuiceApplicationBuilder()
 *  .overrides(bind[ActorFactory].toInstance(MockActorFactory(null, Map("myActor" -> myMockedActorRef))))
 * }}}
 *
 * Using SchedulerActor as an example, Play's default configuration for Akka in using Guice is:
 *
 * {{{
 *   bind(classOf[ActorRef])
 *     .annotatedWith(Names.named("schedulerActor"))
 *     .toProvider(classOf[SchedulerActor])
 *     .asEagerSingleton()
 * }}}
 *
 * Unfortunately this goes around the ActorFactory and isn't very testable (we didn't find a nice way to override that binding).
 * An improvement would be to be able to specify:
 *
 * {{{bind[ActorRef].toInstance(MockActorFactory("bob", "myActorRef))}}}
 * or
 * {{{bind[ActorRef].toProvider(ActorProvider[SchedulerActor]("schedulerActor"))}}}
 *
 * and not specify the name twice
 *
 * But for now, because the Akka support in Guice doesn't work well for Dependency Injection,
 * for Guice there's an InjectionActorFactory definition which does the equivalent for ActorFactory, as well as ActorProvider to
 * replace the built in support which allow actors to be injectable and testable. To override the default binding,
 * add this binding to the overrides method on GuiceApplicationBuilder...
 *
 * Then with InjectionActorFactory you can change the above to:
 *
 * {{{
 *   bind(classOf[ActorRef])
 *     .annotatedWith(Names.named("schedulerActor"))
 *     .toProvider(ActorProvider[SchedulerActor]("schedulerActor"))
 *     .asEagerSingleton()
 * }}}
 *
 * and within that Actor
 * {{{
 *   val myActor = actorFactory.getOrCreate[MyActor](context, "myActor")
 * }}}
 *
 * Hopefully we can find a nicer, more elegant approach (a more "Guicey" way) than the
 * InjectionActorFactory and ActorProvider.
 *
 * In the meantime, feel free to use ActorFactory and MockActorFactory if you find them useful.
 *
 */
trait ActorFactory {
    /**
     * Without a name, the ActorRefFactory picks a generated one.
     */
    def create[T <: Actor : Manifest](factory: ActorRefFactory): ActorRef

    def create[T <: Actor : Manifest](factory: ActorRefFactory, name: String): ActorRef =
        create(factory, Props[T], name)

    def create[T <: Actor : Manifest](factory: ActorRefFactory, props: Props, name: String): ActorRef

    def getOrCreate[T <: Actor : Manifest](factory: ActorRefFactory, name: String): ActorRef =
        getOrCreate(factory, Props[T], name)

    def getOrCreate[T <: Actor : Manifest](factory: ActorRefFactory, props: Props, name: String): ActorRef
}

class InjectionActorFactory extends ActorFactory {

    import concurrent.duration._

    /**
     * Set by Guice field injection; until then actor creation fails because injector is null.
     */
    @Inject var injector: Injector = _

    /**
     * Implicit timeout for resolveOne below: a lookup with no answer within 3 seconds fails, well
     * before the 10-second Await.
     */
    implicit val timeout = akka.util.Timeout(3.seconds)

    def create[T <: Actor : Manifest](factory: ActorRefFactory): ActorRef =
        // The by-name creator runs each time Akka instantiates the actor, so a restart takes a new
        // T from the injector unless T is bound as a singleton.
        factory.actorOf(Props(injector.getInstance(manifest[T].runtimeClass).asInstanceOf[T]))

    def create[T <: Actor : Manifest](factory: ActorRefFactory, props: Props, name: String): ActorRef =
        factory.actorOf(Props(injector.getInstance(manifest[T].runtimeClass).asInstanceOf[T]), name)

    /**
     * If the actor already exists get a reference to it, otherwise create it.
     * This assumes that the actors you find with this name are the same class as the one you're trying to get.
     *
     * @param factory The ActorRefFactory, likely this if in the Actor or context
     * @param name the unique name of the actor
     * @tparam T the class of actor
     * @return the ActorRef
     */
    def getOrCreate[T <: Actor : Manifest](factory: ActorRefFactory, props: Props, name: String): ActorRef = {
        // ActorRefs have a path:  akka://application/user/parent1/parent2/myActor
        // ActorRefs have a name once they are created: ActorRef.path.name
        // The ActorContext has a self ActorRef
        // The factory is either an ActorSystem or a ActorContext
        // ActorSystems have an address to protocol/host             e.g.     akka://application
        // ActorContext have a self ActorRef (and all ActorRefs have a path as above)

        val path = factory match {
            case x: ActorContext => x.self.path
            // From an ActorSystem the name is looked up among top-level actors under /user.
            case _ => "/user"
        }

        val futureExisting = factory.actorSelection(s"$path/$name").resolveOne()
        // resolveOne fails with ActorNotFound while no such actor exists yet
        val existing = try Await.result(futureExisting, 10.seconds) catch {
            // Any other failure, including the Await timing out, propagates to the caller.
            case _: ActorNotFound => null
        }
        // A terminated actor is not found, so it is replaced by a new actor under the same name.
        if (existing == null) {
            factory.actorOf(Props(injector.getInstance(manifest[T].runtimeClass).asInstanceOf[T]), name)
        } else {
            existing
        }
    }
}

case class MockActorFactory(default: ActorRef = null, mocks: Map[String, ActorRef] = Map()) extends ActorFactory {

    /**
     * Names without a mock map to default, which is null unless given.
     */
    private var _mocks = mocks.withDefaultValue(default)

    /**
     * Reassigns the var, and the map from withDefaultValue keeps its default on +; copy and equals
     * still see only the constructor's mocks.
     */
    def +(kv: (String, ActorRef)) = _mocks += kv

    /**
     * Ignores T, so every unnamed creation returns the same default ref.
     */
    def create[T <: Actor : Manifest](factory: ActorRefFactory) = default

    override def create[T <: Actor : Manifest](factory: ActorRefFactory, name: String) = _mocks(name)

    def create[T <: Actor : Manifest](factory: ActorRefFactory, props: Props, name: String) = _mocks(name)

    /**
     * There is no existence check, so repeated calls with one name return the same mock.
     */
    def getOrCreate[T <: Actor : Manifest](factory: ActorRefFactory, props: Props, name: String) = create(factory, props, name)
}
