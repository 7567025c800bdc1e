-- Tables, columns and functions the service's SQL uses, in the order the positional parsers read them.
SET datestyle = 'ISO, DMY';

-- == shared: users, their rights, parameters ==
CREATE TABLE utilisateurs (login varchar PRIMARY KEY, isadmin varchar(1), codeintervenant integer);
CREATE TABLE utilisateurs_habilitations (login varchar, habilitation varchar);
CREATE TABLE utilisateurs_stations (login varchar, typestation varchar, idstation bigint);
CREATE TABLE parametres (parametre varchar, module varchar, valeur varchar);

-- == pgsse ==

-- == installation ==

-- == installation events and visits ==

-- == installation types ==

-- == STEP, industrial sites, territory ==
CREATE TABLE inst_step (codeinstallation integer PRIMARY KEY, typerejet integer);
CREATE TABLE inst_step_bassins (codeinstallation integer, codebassin integer);
CREATE TABLE step_emissions_territoire (codecommune varchar, typeemetteur varchar, codeactivite varchar, codebassin integer,
  codeparametre varchar, emission double precision);
CREATE TABLE activites (code varchar PRIMARY KEY, libelle varchar);
CREATE TABLE inst_sites_indus (codeinstallation integer PRIMARY KEY, siret varchar, effectif integer, trancheeffectif integer,
  icpe boolean, conventionrejet boolean, codeactivite varchar, codeactivite2 varchar, codeactivite3 varchar, codeactivite4 varchar);
CREATE TABLE inst_emissions (codeinstallation integer, codeparametre varchar, emission double precision);
CREATE TABLE inst_obstacles (codeinstallation serial PRIMARY KEY, datevalidite timestamp, codeusage integer, codetype integer,
  codestatut integer, codehauteurchute integer, codevalidite integer, codedispositifecoulement integer, soustypeobstacle double precision,
  codefranchissementnaviguation double precision, codefranchissementpiscicole double precision, codebief double precision,
  hauteurchute double precision, bassinversant1 double precision, bassinversant2 double precision, bassinversant3 double precision,
  bassinversant4 double precision, riviere varchar, code_hydro varchar, code_me varchar, ouvragereference boolean,
  codeelementsmobile double precision, notesfranchissement varchar);
