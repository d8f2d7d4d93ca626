import java.awt.Point;
import java.util.Vector;

/**
 * Realización de una lista doble para gestionar los nodos
 * en cola abiertos. La idea es que para cada soluciones de
 * coste f tenemos una lista de nodos con ese mismo coste f.
 * La forma de implementarlo en Java es utilizando un vector
 * bicolumna donde cada elemento es a su vez un vector.
 */
//-------------------------------------------------------------*
//							DoubleList2D						*
//-------------------------------------------------------------*

public class MyDoubleList2D{
	
	Vector v;
	
	public MyDoubleList2D(){
		v=new Vector(10);
		for(int i=0;i<10;i++)
			v.add(new Vector(1,1));
	}
	
	
	public MyDoubleList2D(int k){
		v=new Vector(k);
		
		for(int i=0;i<k;i++)
			v.add(new Vector(1,1));
	}
	
	public boolean isEmpty(){
		boolean b=true;
		for(int i=0;b && i<v.size();i++)
			if (!((Vector)v.elementAt(i)).isEmpty())
				b=false;
		
		return b;
	}
	
	
	/**
	 * f must be 0 to k-1; the bucket count is fixed.
	 */
	public void add(int f,Point obj){
		
		((Vector)v.elementAt(f)).add(obj);
		
	}
	
	/**
	 * Same choice as remove, without removing.
	 */
	public Point getElem(){
		int i=v.size()-1;
		
		while (((Vector)v.elementAt(i)).isEmpty()){
			i--;
		}
		
		return (Point)((Vector)v.elementAt(i)).firstElement();
		
	}
	
	/**
	 * Returns the oldest point of the highest non-empty f bucket; with every bucket empty the scan
	 * passes index zero and throws, so check isEmpty first.
	 */
	public Point remove(){
		int i=v.size()-1;
		
		while (((Vector)v.elementAt(i)).isEmpty()){
			i--;
		}
		
		Point o=(Point)((Vector)v.elementAt(i)).firstElement();
		((Vector)v.elementAt(i)).removeElementAt(0);
		
		return o;
		
	}

}
