/*
 * Holds a set of points plus a numeric score. A point added twice is kept once, as judged by
 * Point's equals and hashCode. merge, copy and the addAll overloads all grow the set in place.
 */
package com.evnoro.news.horoscope.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PointCollection {
	private Set<Point> points = new HashSet<Point>();
	private double value;
	
	public void add(Point point){
		points.add(point);
	}
	public Set<Point> getPoints(){
		return points;
	}
	/**
	 * Adds in place and returns this for chaining; null or empty input changes nothing.
	 */
	public PointCollection merge(PointCollection pointCollection){
		if(pointCollection==null || pointCollection.getPoints().size()==0)
			return this;
		for(Point p: pointCollection.getPoints()){
			add(p);
		}
		return this;
	}
	public void addAll(List<Point> points){
		this.points.addAll(points);
	}
	public void addAll(Set<Point> points){
		this.points.addAll(points);
	}
	/**
	 * The copy shares the same Point objects and leaves value at 0.0, since only points are
	 * merged.
	 */
	public PointCollection copy(){
		PointCollection pointCollection = new PointCollection();
		pointCollection.merge(this);
		return pointCollection;
	}
	public void clear() {
		this.points.clear();		
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	
	
}
