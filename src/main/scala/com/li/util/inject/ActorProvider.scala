package com.li.util.inject

import akka.actor._
import akka.util.Timeout

import scala.concurrent.Await
import scala.concurrent.duration._

import com.google.inject.{Injector, Inject, Provider}
import scala.reflect.{ClassTag, classTag}

case class ActorProvider[T <: Actor : ClassTag](props: Props = Props[Nothing], name: String) extends Provider[ActorRef] with IndirectActorProducer {
    @Inject var system: ActorSystem = null
    @Override def get(): ActorRef = {
        // A missing or terminated actor is not found, so both cases create a new top-level actor.
        val existing = try Await.result(system.actorSelection("/user/" + name).resolveOne()(Timeout(3.seconds)), 10.seconds)
            catch { case _: ActorNotFound => null }
        // Props[T], which toActor(name) gives, takes T from the injector; other props are used as given.
        if (existing == null)
            system.actorOf(if (props.clazz == classTag[T].runtimeClass && props.args.isEmpty) Props(injector.getInstance(classTag[T].runtimeClass).asInstanceOf[T]) else props, name)
        else
            existing
    }

    def actorClass: Class[_ <: Actor] = classOf[Actor]

    @Inject var injector: Injector = null
    /**
     * Each call asks the injector for T.
     */
    def produce() = injector.getInstance(classTag[T].runtimeClass).asInstanceOf[Actor]
}
