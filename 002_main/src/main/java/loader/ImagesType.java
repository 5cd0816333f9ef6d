/*
 * Links the image-set type id to its loader, open dialog and empty load record; get_loader expects
 * an ImagesLoadInfo and throws ClassCastException for any other record.
 */
package loader;

import main.ImageStack;

public class ImagesType extends VolumeDataType
{

    public static String TYPE_ID = "IMAGES";

    public ImagesType()
    {
        super(TYPE_ID, "Import Set of Images (.JPG, .PNG, .BMP, ...)");
    }

    @Override
    public VolumeDataLoader get_loader(ImageStack is, VolumeLoadInfo qli)
    {
        return new ImagesLoader(is, (ImagesLoadInfo) qli);
    }

    @Override
    public OpenDialog get_dialog(String path, ImageStack is)
    {
        return new OpenImagesDialog(path, is);
    }

    @Override
    public VolumeLoadInfo get_info()
    {
        return new ImagesLoadInfo();
    }

}
