package kgraph
