package app.transition;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * A {@link Transition} that does nothing.
 */
public class NoTransition<R> implements Transition<R> {
  /**
   * One shared instance is enough because the class has no fields, so it serves every resource
   * type.
   */
  public static final NoTransition<?> instance = new NoTransition<>();
  public static final TransitionFactory<?> factory = new NoTransitionFactory<>();

  /**
   * Returns an unchecked cast of the singleton no-op factory.
   *
   * <p>Safe because the instance just does no-ops and so is safe to treat as an instance of any
   * possible type
   *
   * @param <R> The type of the resource.
   * @return A generic no transition factory.
   */
  @SuppressWarnings("unchecked")
  public static <R> TransitionFactory<R> getFactory() {
    return (TransitionFactory<R>) NoTransition.factory;
  }

  @Override
  public boolean transition(Object resource, Transition.ViewAdapter adapter) {
    // Always reports false and never touches the adapter, so nothing is animated.
    return false;
  }

  public static class NoTransitionFactory<R> implements TransitionFactory<R> {
    @SuppressWarnings("unchecked")
    @Override
    public Transition<R> build(DataSource dataSource, boolean isFirstResource) {
      // Every build returns the same shared instance, whatever the data source or flag.
      return (Transition<R>) instance;
    }
  }
}
