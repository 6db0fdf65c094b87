/*
 * Implicit extensions for Guice named bindings: withName tags a binding with a name, toActor binds
 * a named ActorRef to an ActorProvider, and named fetches an instance by type and name, matching
 * only bindings made under that name.
 */
package com.li.util

import scala.reflect.ClassTag

import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.name.Names

import _root_.akka.actor.Actor
import _root_.akka.actor.ActorRef
import _root_.akka.actor.Props

import net.codingwell.scalaguice.ScalaModule._
import net.codingwell.scalaguice.binder.AnnotatedBindingBuilderProxy

package object inject {

  implicit class RichInjector(val injector: Injector) extends AnyVal {
    /**
     * Keys on the erased runtime class of T, so type arguments of T are ignored in the lookup.
     */
    def named[T: Manifest](name: String): T = injector.getInstance(Key.get(manifest[T].runtimeClass, Names.named(name))).as[T]
  }

  implicit class RichAnnotatedBindingBuilderProxy[T](val proxy: AnnotatedBindingBuilderProxy[T]) extends AnyVal {
    def withName(name: String) = proxy annotatedWith Names.named(name)
  }

  /**
   * Binds Akka's ActorRef, as in bind[ActorRef].toActor[MyActor]("name").
   */
  implicit class ActorBindingBuilder(val proxy: AnnotatedBindingBuilderProxy[ActorRef]) extends AnyVal {
    // Binds under the given name to a provider that creates an actor of type T
    def toActor[T <: Actor: ClassTag](name: String) = {
      val provider = new ActorProvider[T](Props[T], name)
      proxy.withName(name).toProvider(provider)
    }

    /**
     * Variant for actors that need constructor arguments, passed as prebuilt props.
     */
    def toActor[T <: Actor: ClassTag](props: Props, name: String) = {
      val provider = new ActorProvider[T](props, name)
      proxy.withName(name).toProvider(provider)
    }
  }

}
