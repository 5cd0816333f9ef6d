/*
 * Unit tests for FileHelper: one checks that an extension filter accepts only names ending in the
 * given dotted suffix, and the other that stripping the extension from a File leaves the base
 * name.
 */
package misc.helper;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Assert;
import org.junit.Test;

public class FileHelperTest {

	@Test
	public void testGetExtensionFilter(){
		// The directory argument is passed as null, so these checks rely only on the name;
		// "Testasdf" is rejected because the dot is part of the suffix.
		FilenameFilter filename_filter = FileHelper.get_extension_filter(".asdf");
		Assert.assertTrue(filename_filter.accept(null, "Test.asdf"));
		Assert.assertFalse(filename_filter.accept(null, "Test.asd"));
		Assert.assertFalse(filename_filter.accept(null, "Testasdf"));
		Assert.assertFalse(filename_filter.accept(null, ""));
	}
	
	@Test
	public void testFileNameWithoutExtension(){
		String file_name1 = "file1";
		File test_file1 = new File(file_name1 + ".test");
		String result_name1 = FileHelper.file_name_without_extension(test_file1);
		Assert.assertEquals(file_name1, result_name1);
		
		String file_name2 = "file2";
		File test_file2 = new File(file_name2 + ".asdf");
		String result_name2 = FileHelper.file_name_without_extension(test_file2);
		Assert.assertEquals(file_name2, result_name2);
		
		String file_name3 = "file3";
		File test_file3 = new File(file_name3 + ".txt");
		String result_name3 = FileHelper.file_name_without_extension(test_file3);
		Assert.assertEquals(file_name3, result_name3);
	}
}
