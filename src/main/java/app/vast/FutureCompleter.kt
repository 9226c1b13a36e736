package app.vast

import java.util.concurrent.CompletableFuture

/** Stop condition for the fetch retries: true once [future] is completed, normally or not. */
class FutureCompleter(private val future: CompletableFuture<*>) : () -> Boolean {
    override fun invoke(): Boolean = future.isDone
}
