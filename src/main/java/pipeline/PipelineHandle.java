package pipeline;

/**
 * Handle a Pipeline exposes to whoever holds it.
 */
public interface PipelineHandle {
}
