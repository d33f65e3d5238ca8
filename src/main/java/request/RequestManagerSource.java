/*
 * Declares one method that returns a non-null set of Glide RequestManagers.
 */
package request;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestManager;

import java.util.Set;

public interface RequestManagerSource {

  @NonNull
  Set<RequestManager> getRequestManagers();
}
