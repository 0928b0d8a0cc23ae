/*
 * Declares a pipeline that exposes a handle and accepts any object through submit.
 */
package pipeline;

public interface Pipeline {

    PipelineHandle getHandle();
    void submit(Object data);

}
