// Stand-in for Glide's com.bumptech.glide.request.transition.Transition (Glide is not served here).
package com.bumptech.glide.request.transition;

/** The animation a resource is shown with; this stand-in shows resources without one (null is passed). */
public interface Transition<R> {
}
