package app.transition;

import app.load.GlideDataSource;

public interface TransitionFactory<R> {
  /**
   * Builds a transition for a resource from the given data source, with a flag for the first
   * resource.
   */
  Transition<R> build(GlideDataSource dataSource, boolean isFirstResource);
}
