/*
 * Kotlin DSL helpers for protobuf Any: copy edits a builder made from an existing message, and
 * _initializeany builds one from an empty builder.
 */
package com.google.protobuf

public inline fun Any.copy(block: AnyKt.Dsl.() -> Unit): Any {
  val newBuilder = AnyKt.Dsl._create(this.toBuilder())
  block(newBuilder)
  return newBuilder._build()
}

public inline fun _initializeany(block: AnyKt.Dsl.() -> Unit): Any {
  val newBuilder = AnyKt.Dsl._create(Any.newBuilder())
  block(newBuilder)
  return newBuilder._build()
}
