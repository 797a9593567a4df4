function [interfaces, preferred] = getNetInterfaces(assembly)
% Stand-in for the host's function getNetInterfaces: the interfaces that the .NET assembly ASSEMBLY
% declares, as a cell of names, and the one to choose first. Reading .NET assemblies can't be had
% here, so it answers no interfaces (an empty cell) and no preferred one ('').
interfaces = {};
preferred = '';
end
