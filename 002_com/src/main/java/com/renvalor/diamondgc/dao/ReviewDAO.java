package com.renvalor.diamondgc.dao;

public class ReviewDAO {
}
