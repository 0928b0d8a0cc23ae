package com.rallero.command;

import java.io.IOException;

/**
 * 命令接口
 * 所有业务命令必须实现
 */
public interface Command {

    /**
     * 执行命令
     *
     * @param token 取消令牌，命令需要在关键点调用 token.throwIfCanceled() 检查取消
     */
    void execute(CancelToken token) throws IOException;

    /**
     * True lets the executor run this command on its pool, concurrently with later commands. False
     * blocks the worker until the command returns.
     */
    boolean parallel();

    /**
     * 命令被取消时调用
     * 用于清理命令启动的异步操作
     */
    void onCanceled();
}
