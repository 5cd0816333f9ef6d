/*
 * Counts how many neighbours N26Iterator yields for a voxel in the middle, on a face and at a
 * corner of a region that the tests treat as spanning 0 to 100 on each axis. Positions outside the
 * region must be skipped. One iterator is reused within each test, so init has to restart it for
 * every new centre.
 */
package misc.grid;

import misc.Voxel;
import misc.grid.utils.N26Iterator;

import org.junit.Assert;
import org.junit.Test;

public class N26IteratorTest {
  
  @Test
  public void middle(){
    N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
    Voxel v = new Voxel();
    i26.init(new Voxel(15,15,15));
    
    int count = 0;
    // Counts each call to next that returns true, until it reports the end.
    while(i26.next(v)){
      count = count + 1;
    }
    // An interior voxel has the full 3x3x3 block minus itself: 27 - 1 = 26.
    Assert.assertEquals("N26 iterate middle", 26, count);
  }
  
  @Test
  public void border_but_no_corner(){
    N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
    Voxel v = new Voxel();
    
    i26.init(new Voxel(0,15,15));
    int count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    // A face voxel keeps a 3x3x2 block minus itself: 18 - 1 = 17.
    Assert.assertEquals("N26 iterate border but no corner x=0", 17, count);
    
    i26.init(new Voxel(100,15,15));
    count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("N26 iterate border but no corner x=max", 17, count);
    
    i26.init(new Voxel(15,0,15));
    count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("N26 iterate border but no corner y=0", 17, count);
    
    i26.init(new Voxel(15,100,15));
    count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("N26 iterate border but no corner y=max", 17, count);
    
    i26.init(new Voxel(15,15,0));
    count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("N26 iterate border but no corner z=0", 17, count);
    
    i26.init(new Voxel(15,15,100));
    count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("N26 iterate border but no corner z=max", 17, count);
    
  }
  
  @Test
  public void corner(){
    N26Iterator i26 = new N26Iterator(0,0,0,100,100,100);
    Voxel v = new Voxel();
    
    i26.init(new Voxel(0,0,0));
    int count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    // A corner keeps a 2x2x2 block minus itself: 8 - 1 = 7.
    Assert.assertEquals("N26 iterate corner 0 0 0", 7, count);
    
    i26.init(new Voxel(100,0,0));
    count = 0;
    while(i26.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("N26 iterate corner max 0 0", 7, count);
  }

}
