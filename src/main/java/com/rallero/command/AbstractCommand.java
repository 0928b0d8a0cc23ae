/*
 * Wraps every command run so the executing thread is recorded on the token for interruption, a
 * cancel before start skips doExecute, and a CancellationException from the subclass ends the run
 * quietly.
 */
package com.rallero.command;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * 命令抽象类
 * 封装取消机制，子类只需实现 doExecute()
 */
public abstract class AbstractCommand implements Command {

    @Override
    public final void execute(CancelToken token) throws IOException {
        try {
            token.setThread(Thread.currentThread());  // 绑定线程（供强制中断使用）
            token.throwIfCanceled();                   // 执行前检查
            doExecute(token);                          // 子类实现（传递 token 供实时检查）
        } catch (CancellationException e) {
            // 命令被取消，静默退出
        } finally {
            // Cleared so a later cancel cannot interrupt this thread after it has moved on to
            // other work.
            token.setThread(null);
        }
    }

    /**
     * 子类实现具体逻辑
     *
     * @param token 取消令牌，子类可在关键点调用 token.throwIfCanceled()
     */
    protected abstract void doExecute(CancelToken token) throws IOException;

    @Override
    public void onCanceled() {
        // 默认空实现，子类可覆盖
    }

    @Override
    public boolean parallel() {
        // Commands run serially on the executor's worker thread unless a subclass returns true.
        return false;
    }
}
