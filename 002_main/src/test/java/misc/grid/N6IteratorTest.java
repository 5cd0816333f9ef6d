/*
 * Counts how many face neighbours N6Iterator yields for a voxel in the middle, on a face and at a
 * corner of a region that the tests treat as spanning 0 to 100 on each axis. Neighbours outside
 * the region must be dropped. The same iterator is re-initialised for each centre, so init has to
 * reset any state left from the previous run.
 */
package misc.grid;

import misc.Voxel;
import misc.grid.utils.N6Iterator;

import org.junit.Assert;
import org.junit.Test;

public class N6IteratorTest {

  @Test
  public void middle(){
    N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
    Voxel v = new Voxel();
    i6.init(new Voxel(15,15,15));
    
    int count = 0;
    // Counts each call to next that returns true, until it reports the end.
    while(i6.next(v)){
      count = count + 1;
    }
    // An interior voxel has one neighbour across each of its six faces.
    Assert.assertEquals("n6 iterate middle", 6, count);
  }
  
  @Test
  public void border_but_no_corner(){
    N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
    Voxel v = new Voxel();
    
    i6.init(new Voxel(0,15,15));
    int count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    // On a face, the neighbour beyond that face falls outside, leaving 6 - 1 = 5.
    Assert.assertEquals("n6 iterate border but no corner x=0", 5, count);
    
    i6.init(new Voxel(100,15,15));
    count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("n6 iterate border but no corner x=max", 5, count);
    
    i6.init(new Voxel(15,0,15));
    count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("n6 iterate border but no corner y=0", 5, count);
    
    i6.init(new Voxel(15,100,15));
    count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("n6 iterate border but no corner y=max", 5, count);
    
    i6.init(new Voxel(15,15,0));
    count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("n6 iterate border but no corner z=0", 5, count);
    
    i6.init(new Voxel(15,15,100));
    count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("n6 iterate border but no corner z=max", 5, count);
    
  }
  
  @Test
  public void corner(){
    N6Iterator i6 = new N6Iterator(0,0,0,100,100,100);
    Voxel v = new Voxel();
    
    i6.init(new Voxel(0,0,0));
    int count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    // At a corner, three neighbours fall outside, one per touching face, leaving 3.
    Assert.assertEquals("n6 iterate corner 0 0 0", 3, count);
    
    i6.init(new Voxel(100,0,0));
    count = 0;
    while(i6.next(v)){
      count = count + 1;
    }
    Assert.assertEquals("n6 iterate corner max 0 0", 3, count);
  }
}
