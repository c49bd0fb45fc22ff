/*
 * Makes execute synchronous. It returns only once the command has finished, and the command's
 * exceptions reach the caller.
 */
package e0

import java.util.concurrent.Executor

// Runs each command at once, on the caller's thread.
class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
