// Stand-in for EasyImage's pl.aprilapps.easyphotopicker.DefaultCallback (not served here): the
// callbacks of a pick, error and cancel doing nothing unless overridden.
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }

    @Override
    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);
}
