/*
 * Adds readDefault to JsPath, a Reads that returns a default when the path's final field is
 * missing or null.
 */
package com.li.util

import play.api.libs.json._

package object json extends Implicits {
  //把path.read[A]优化成对缺失字段或null有默认值的写法
  implicit class RichJsPath(val path: JsPath) {

    def readDefault[A](default: => A)(implicit reads: Reads[A]): Reads[A] =
      Reads(
        json =>
          path.applyTillLast(json).fold( jserr =>
           jserr,
            jsres => jsres.fold(_ => JsSuccess(default), {
              case JsNull => JsSuccess(default)   //值为null时使用默认值
              case value => reads.reads(value).repath(path)
            })
          )
        )

  }

}
