-- Tables, columns and functions the service's SQL uses, in the order the positional parsers read them.
SET datestyle = 'ISO, DMY';
